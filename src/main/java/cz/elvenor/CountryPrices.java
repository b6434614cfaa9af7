/*
 * Holds a country with cell and fixed prices, both -1 until set.
 */
package cz.elvenor;

public class CountryPrices {
    public String country;
    public double cell, fixed;
    
    public CountryPrices() {
    	cell = fixed = -1;
    }
}
