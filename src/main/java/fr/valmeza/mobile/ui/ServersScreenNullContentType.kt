/*
 * Returns null for every item, so all list items share one null content type.
 */
package fr.valmeza.mobile.ui

public object ServersScreenNullContentType : Function1<Any?, Nothing?> {
    public override fun invoke(`it`: Any?): Nothing? = null
}
