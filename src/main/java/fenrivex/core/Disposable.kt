/*
 * A single-method interface whose dispose returns nothing.
 */
package fenrivex.core

interface Disposable {
    fun dispose()
}
