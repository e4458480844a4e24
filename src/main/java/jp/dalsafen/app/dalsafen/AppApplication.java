/*
 * Application class whose static initializer fills the shared ApiManager and PluginManager spec
 * maps. It runs once, when the class is initialized and before any instance exists, so the maps
 * are already complete by the time the application object is created. Five API classes and five
 * plugin classes are registered, and each one is keyed by its spec's name field. That field comes
 * from the string given when the spec is built, such as barcode or vibrator.
 */
package jp.dalsafen.app.dalsafen;

import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.barcode.Barcode;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;
import jp.co.gallarix.hybridapp.appbase.api.image.Image;
import jp.co.gallarix.hybridapp.appbase.api.media.Media;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase.FirebasePlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.GooglePlayServicesPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.VibratorPluginImpl;

import spec.ApiClassSpecs;

public final class AppApplication extends BaseApplication
{
    // APIとプラグインを登録
    static
    {
        // The barcode and image specs come from the ApiClassSpecs helper, while the other specs
        // are built directly with ApiClassSpec.Builder.
        ApiClassSpec barcodeSpec = ApiClassSpecs.create("barcode", Barcode.class);
        // The key is taken from the spec's own name field rather than from a repeated literal, so
        // the key and the spec always agree.
        ApiManager.classSpecs.put(barcodeSpec.name, barcodeSpec);
        List<String> imageList = Image.JPEG_MIME_TYPES;
        ApiClassSpec imageSpec = ApiClassSpecs.create("image", Image.class);
        ApiManager.classSpecs.put(imageSpec.name, imageSpec);
        ApiClassSpec mediaSpec = new ApiClassSpec.Builder("media", Media.class).build();
        ApiManager.classSpecs.put(mediaSpec.name, mediaSpec);
        ApiClassSpec geolocationSpec = new ApiClassSpec.Builder("geolocation", Geolocation.class).build();
        ApiManager.classSpecs.put(geolocationSpec.name, geolocationSpec);
        ApiClassSpec firebaseMessagingSpec = new ApiClassSpec.Builder("firebasemessaging", FirebaseMessaging.class).build();
        ApiManager.classSpecs.put(firebaseMessagingSpec.name, firebaseMessagingSpec);
        // Plugin registrations follow the same pattern in PluginManager.classSpecs, a separate map
        // from the API specs.
        PluginClassSpec firebasePluginSpec = new PluginClassSpec.Builder("firebase", FirebasePlugin.class).build();
        PluginManager.classSpecs.put(firebasePluginSpec.name, firebasePluginSpec);
        PluginClassSpec googlePlayServicesPluginSpec = new PluginClassSpec.Builder("google_play_services", GooglePlayServicesPluginImpl.class).build();
        PluginManager.classSpecs.put(googlePlayServicesPluginSpec.name, googlePlayServicesPluginSpec);
        // Registering here only records the class. The network callback starts when this plugin's
        // onCreate receives the application.
        PluginClassSpec networkConnectivityPluginSpec = new PluginClassSpec.Builder("network_connectivity", NetworkConnectivityPluginImpl.class).build();
        PluginManager.classSpecs.put(networkConnectivityPluginSpec.name, networkConnectivityPluginSpec);
        // The vibrator plugin's compat helper is chosen in that plugin's own onCreate, not here.
        PluginClassSpec vibratorPluginSpec = new PluginClassSpec.Builder("vibrator", VibratorPluginImpl.class).build();
        PluginManager.classSpecs.put(vibratorPluginSpec.name, vibratorPluginSpec);
        // The firebasemessaging API and this firebase_messaging plugin live in different maps, so
        // their similar names cannot collide. Lookups must still use each exact string, underscore
        // included.
        PluginClassSpec firebaseMessagingPluginSpec = new PluginClassSpec.Builder("firebase_messaging", FirebaseMessagingPlugin.class).build();
        PluginManager.classSpecs.put(firebaseMessagingPluginSpec.name, firebaseMessagingPluginSpec);
    }
}
