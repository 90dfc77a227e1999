/*
 * Holds one compile-time package-name string in a companion object for shared use.
 */
package com.taldador.utils

class ClientConstants {

    companion object  {
        const val TV_PACKAGE = "net.calmelor.tv"
    }
}
