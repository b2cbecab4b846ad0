package com.dorverio.app.ui

import com.dorverio.app.data.ApiResult

/**
 * Passes the forgotVerify result to onDone unchanged, without checking success or failure.
 */
internal suspend fun AppViewModel.runForgotVerify(email: String, code: String, onDone: (ApiResult<String>) -> Unit) {
    onDone(api.forgotVerify(email, code))
}
