package se.torrorex.karta

/** En post i kartkatalogen; [id] är paketets namn, t.ex. sverige-oversikt. */
class CatalogEntry(val id: String)
