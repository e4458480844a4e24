/*
 * Builds an ApiClassSpec from a name and an executor class, with every other Builder setting left
 * at its default.
 */
package spec;

import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Shorthand for an API class spec without lifecycle hooks.
 */
public final class ApiClassSpecs {
    private ApiClassSpecs() {
    }

    public static ApiClassSpec create(String name, Class<? extends ApiExecutor> executorClass) {
        return new ApiClassSpec.Builder(name, executorClass).build();
    }
}
