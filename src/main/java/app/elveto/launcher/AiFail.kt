package app.elveto.launcher

/** Model çağrısının başarısızlığını düz bir mesajla taşıyan hata. */
class AiFail(msg: String) : Exception(msg)
