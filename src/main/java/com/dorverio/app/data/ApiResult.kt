/*
 * Every ApiClient call returns this sealed type, so callers can branch with an exhaustive when on
 * the two cases.
 */
package com.dorverio.app.data

/** Outcome of an API call: the data, or the server's (or the network's) error message. */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Failure(val message: String) : ApiResult<Nothing>()
}
