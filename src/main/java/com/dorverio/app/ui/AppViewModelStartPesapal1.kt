package com.dorverio.app.ui

import com.dorverio.app.data.ApiResult
import com.dorverio.app.data.PesapalResult

/**
 * Takes no inputs and passes the pesapal result to onDone unchanged.
 */
internal suspend fun AppViewModel.runStartPesapal(onDone: (ApiResult<PesapalResult>) -> Unit) {
    onDone(api.pesapal())
}
