/*
 * One launchable app: its label, package, activity class, ApplicationInfo category and whether it
 * is a system app.
 */
package app.elveto.launcher

data class AppInfo(val label: String, val pkg: String, val cls: String, val cat: Int, val sys: Boolean)
