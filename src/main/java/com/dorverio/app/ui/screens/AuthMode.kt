/*
 * Lists four authentication modes, LOGIN, APIKEY, SIGNUP and FORGOT, as constants.
 */
package com.dorverio.app.ui.screens

enum class AuthMode { LOGIN, APIKEY, SIGNUP, FORGOT }
