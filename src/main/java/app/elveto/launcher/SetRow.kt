package app.elveto.launcher

/** A settings row: icon kind, title, value text, optional on/off state and the action it runs. */
class SetRow(
    val icon: Int,
    val title: String,
    val value: String,
    val on: Boolean? = null,
    val act: () -> Unit
)
