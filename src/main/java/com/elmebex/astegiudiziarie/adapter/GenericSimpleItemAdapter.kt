package com.elmebex.astegiudiziarie.adapter

/**
 * The filter pick-list adapter under the name GeneralSimpleItemChoiceActivity uses.
 */
typealias GenericSimpleItemAdapter<T> = app.adapter.ItemListAdapter<T>
