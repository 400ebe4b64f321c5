/*
 * Holds an order read from JSON: its id, a total given by the server, and its product list. It
 * derives sums from the products. getCost, getPrice and getFee each add up one Product value
 * across the product list. getTotal is returned as received and is not computed from them.
 */
package ru.lanmeno.shtrafy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Order implements Serializable {

    private static final long serialVersionUID = -4000287266647588228L;

    @SerializedName("order_id")
    private int mOrderId;

    @SerializedName("total")
    private double mTotal;

    @SerializedName("products")
    private List<Product> mProducts;

    public int getOrderId() {
        return mOrderId;
    }

    public double getTotal() {
        return mTotal;
    }

    public List<Product> getProducts() {
        return mProducts;
    }

    public double getCost() {
        double cost = 0;
        for (Product p : mProducts) {
            cost += p.getCost();
        }
        return cost;
    }

    public double getPrice() {
        double price = 0;
        for (Product p : mProducts) {
            price += p.getPrice();
        }
        return price;
    }

    /**
     * Equals getPrice() minus getCost(). Example: products priced 110 and 52 with costs 100 and 50
     * give a fee of 12.
     */
    public double getFee() {
        double fee = 0;
        for (Product p : mProducts) {
            fee += p.getFee();
        }
        return fee;
    }

    /**
     * Skips null products and any product whose type is not fine, including one with an
     * unrecognized type string.
     */
    public List<Integer> getFinesId() {
        List<Integer> finesIds = new ArrayList<>();
        for (Product p : mProducts) {
        	if (p != null) {
	        	if (p.getType() == Product.ProductType.FINE) {
	        		finesIds.add(p.getFineId());
	        	}
        	}
		}
        return finesIds;
    }

}
