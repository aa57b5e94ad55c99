/*
 * Declares a single top-level timing constant used by the face animation.
 */
package app.elveto.launcher

const val FACE_FRAME_MS = 42L        // face animation sub-frame interval in ms (~24fps)
