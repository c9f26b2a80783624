package se.torrorex.karta

/** Result of registering the phone: its token, status and name. */
class Registration(val token: String, val status: String, val name: String)
