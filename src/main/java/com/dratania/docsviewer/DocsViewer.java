package com.dratania.docsviewer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * The application. Holds the application context for the adapters and the error Uris that loads
 * leave in their error fields; MainActivity shows the text that each error Uri names.
 */
public final class DocsViewer extends Application {
    public static final Uri E_ERROR = Uri.parse("error:error");
    public static final Uri E_FOUND = Uri.parse("error:found");
    public static final Uri E_INTERNET = Uri.parse("error:internet");
    public static final Uri E_LARGE = Uri.parse("error:large");
    public static final Uri E_TYPE = Uri.parse("error:type");

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * A setting of the app (such as the address of a service), or its default.
     */
    public static String getSetting(String name, String defaultValue) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(name, defaultValue);
    }

    public static Intent createSendIntent(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, null);
    }

    public static boolean isConnectedOrConnecting() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isActiveNetworkMetered() {
        return getConnectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Loads a native library after the libraries that it links to. A dependency that is not
     * shipped on its own is left to the system's linker, so only the library itself must load.
     */
    public static void loadLibrary(String library, String... dependencies) {
        for (String dependency : dependencies) {
            try {
                System.loadLibrary(dependency);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
        System.loadLibrary(library);
    }
}
