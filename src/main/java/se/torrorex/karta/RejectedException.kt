package se.torrorex.karta

import java.io.IOException

/** Thrown when a request is rejected. */
class RejectedException(message: String) : IOException(message)
