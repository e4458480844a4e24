package jp.co.gallarix.hybridapp.appbase.plugin;

import androidx.annotation.NonNull;

/** This class provides a way to fetch plugin implementation. */
public final class PluginClassSpec {
    @NonNull
    public final String name;
    @NonNull
    public final Class<? extends IPluginBase> pluginClass;
    /**
     * Always false, because Builder is the only way to create a spec.
     */
    public final boolean loadEagerly;

    /**
     * Only reachable through Builder.
     */
    private PluginClassSpec(@NonNull String name,
            @NonNull Class<? extends IPluginBase> pluginClass,
            boolean loadEagerly) {
        this.name = name;
        this.pluginClass = pluginClass;
        this.loadEagerly = loadEagerly;
    }

    /**
     * Collects the required name and class. build() always sets loadEagerly to false.
     */
    public static final class Builder {
        @NonNull
        public final String name;
        @NonNull
        public final Class<? extends IPluginBase> pluginClass;

        /**
         * Constructs {@link PluginClassSpec.Builder} instance.
         * @param name The name of the plugin.
         * @param pluginClass The class that implements the plugin.
         */
        public Builder(@NonNull String name, @NonNull Class<? extends IPluginBase> pluginClass) {
            this.name = name;
            this.pluginClass = pluginClass;
        }

        /** Builds {@link PluginClassSpec} instance. */
        @NonNull
        public PluginClassSpec build() {
            return new PluginClassSpec(name, pluginClass, false);
        }
    }
}
