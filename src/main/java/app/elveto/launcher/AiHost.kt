/*
 * Queries return plain strings or app lists that the agent can use directly. askPermission returns
 * nothing, so a caller learns the outcome only by checking hasPermission afterwards.
 */
package app.elveto.launcher

import android.content.Intent

/** Ajanın launcher'dan istediği işler: izinler, uygulamalar, dosyalar ve dış eylemler. */
interface AiHost {
    fun hasPermission(p: String): Boolean
    fun askPermission(vararg p: String)
    fun startOut(i: Intent): Boolean
    fun findApps(q: String): List<AppInfo>
    fun openApp(a: AppInfo)
    fun storageScan(): String
    fun weatherLine(): String
    fun shareFiles()
    fun launcherAction(action: String, value: String): String
    fun facebook(query: String, where: String, group: String): String
}
