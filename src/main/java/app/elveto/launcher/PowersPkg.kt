/*
 * Holds a package name constant shared across the launcher.
 */
package app.elveto.launcher

const val POWERS_PKG = "hover80.powers"
