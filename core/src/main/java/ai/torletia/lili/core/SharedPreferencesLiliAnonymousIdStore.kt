/*
 * Keeps one random anonymous ID per config scope in private shared preferences, creating and
 * saving it the first time it is requested.
 */
package ai.torletia.lili.core

import android.content.Context
import java.util.UUID

class SharedPreferencesLiliAnonymousIdStore(
    context: Context,
    config: LiliConfig,
) : LiliAnonymousIdStore {
    private val preferences =
        context.getSharedPreferences("ai.torletia.lili.core", Context.MODE_PRIVATE)
    private val key = "anonymous_external_id_${config.storageScopeHash()}"

    override fun getOrCreate(): String {
        // A blank stored value counts as missing, so a fresh ID overwrites it.
        preferences.getString(key, null)?.takeIf { it.isNotBlank() }?.let { return it }

        val created = UUID.randomUUID().toString()
        // apply() saves in the background, so the ID returns before the disk write finishes.
        preferences.edit().putString(key, created).apply()
        return created
    }
}
