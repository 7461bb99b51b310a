package com.belratro.outbound.fragments

/**
 * Keys for the arguments Bundle filled by the fragment factories.
 */
const val ARG_VIEW = "view"
const val ARG_INDEX = "index"
const val ARG_ROW = "row"
const val ARG_IS_FIRST = "is_first"
const val ARG_IS_LAST = "is_last"
const val ARG_NUMBER_OF_FRAGMENTS = "number_of_fragments"
const val ENABLE_INITIALLY = "enable_initially"
