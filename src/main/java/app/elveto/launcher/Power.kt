package app.elveto.launcher

/** One entry on the powers page; [page] opens it, when there is one. */
internal class Power(
    val title: String,
    val sub: String,
    val tag: String,
    val said: String,
    val art: String,
    val page: (() -> Unit)? = null,
)
