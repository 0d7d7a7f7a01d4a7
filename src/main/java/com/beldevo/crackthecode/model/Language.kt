/*
 * Holds a language's display text, its code and its flag's country code.
 */
package com.beldevo.crackthecode.model

data class Language(val text: String, val code: String, val countryCode: String)
