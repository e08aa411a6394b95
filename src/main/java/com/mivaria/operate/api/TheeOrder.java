package com.mivaria.operate.api;

/**
 * An order built by the game: the amount to pay and the commodity name.
 */
public class TheeOrder {
    /**
     * The amount is a double, passed on as given with no rounding here.
     */
    private final double money;
    private final String commodity;

    public TheeOrder(double money, String commodity) {
        this.money = money;
        this.commodity = commodity;
    }

    public double money() {
        return money;
    }

    public String commodity() {
        return commodity;
    }

    @Override
    public String toString() {
        return "TheeOrder{money=" + money + ", commodity='" + commodity + "'}";
    }
}
