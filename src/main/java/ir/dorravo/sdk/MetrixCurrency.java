/*
 * The currencies a revenue event sends by name; IRR when none is given.
 */
package ir.dorravo.sdk;

public enum MetrixCurrency {
    IRR, USD, EUR
}
