package se.torrorex.karta

import java.io.IOException

/** Thrown when the phone is not approved; carries the reported [status]. */
class NotApprovedException(val status: String) : IOException("telefonen är inte godkänd ($status)")
