package it.dallaro.startstop.model

/**
 * Despite the name, this wraps one Params object, not an array.
 */
class JsonArray (private val params : Params){ // Richiesta da inviare al server su sync: passo l'oggetto 'params' del tipo Params
}
