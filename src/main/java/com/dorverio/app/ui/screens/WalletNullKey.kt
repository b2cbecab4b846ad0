package com.dorverio.app.ui.screens

// Default item key/content type: none for every item.
private object WalletNullKey : Function1<Any?, Nothing?> {
    /**
     * Null means no key or type, so Compose keys items by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
