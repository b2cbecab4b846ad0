/*
 * Maps a list index to the key result for the item there.
 */
package com.dorverio.app.ui.screens

private class WalletItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
