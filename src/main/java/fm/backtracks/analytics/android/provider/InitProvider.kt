/*
 * Builds the SDK Configuration when the provider is created and installs a BacktracksAnalytics
 * built from it as the shared instance. insert, query, update, delete and getType all throw
 * NotImplementedError.
 */
package fm.backtracks.analytics.android.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.Configuration
import fm.backtracks.analytics.android.log.Logger

// Initialises the SDK when the application process starts
class InitProvider : ContentProvider() {
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw NotImplementedError()
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        throw NotImplementedError()
    }

    override fun onCreate(): Boolean {
        // Returns false without initialising when there is no context or the context is not an
        // Application instance.
        return context?.let { providerContext ->
            val app = (providerContext as? Application)

            app?.let {
                it.packageName.let { packageName ->
                    var config = Configuration("Demo", packageName, null, false)
                    // Starts from a default Configuration built with the package name, so a
                    // missing or unreadable file is only logged and the SDK still initialises with
                    // those defaults.
                    try {
                        config = Configuration.createFromFile(it, "BTSDKConfig.json")
                    } catch (throwable: Throwable) {
                        Logger.getInstance()
                            .error("Failed to read configuration from file", throwable)
                    }

                    // Android calls provider onCreate on the main thread before
                    // Application.onCreate, so the shared instance already exists when application
                    // code starts.
                    BacktracksAnalytics.setInstance(BacktracksAnalytics(it, config))
                    Logger.getInstance().debug("Initialised SDK")
                    true
                }
            } ?: false
        } ?: false
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw NotImplementedError()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw NotImplementedError()
    }

    override fun getType(uri: Uri): String? {
        throw NotImplementedError()
    }
}
