/*
 * Maps a list index to the contentType result for the item there.
 */
package com.dorverio.app.ui.screens

private class WalletContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
