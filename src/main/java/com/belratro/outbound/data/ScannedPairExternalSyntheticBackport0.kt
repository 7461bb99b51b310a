/*
 * Declares an empty class that holds no state and defines no members.
 */
package com.belratro.outbound.data

class ScannedPairExternalSyntheticBackport0
