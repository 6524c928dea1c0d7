/*
 * Holds the items of one shopping session together with session, customer, coupon and mode values.
 * Items can be appended without checks, or added with putItem, which replaces an existing item
 * that has the same item token. clear resets the cart for reuse.
 */
package app.model;

import java.util.ArrayList;

public class ShoppingCart {

	/**
	 * Raw list that only ever receives LineItem objects from the methods here; getItems hands out
	 * this same list.
	 */
	private ArrayList items = new ArrayList();
	private String sessionId;
	private String customerId;
	/**
	 * Starts at 1; nothing in this class changes it, and clear does not reset it.
	 */
	private int quantity = 1;
    private String mode = "1";
    
	/**
	 * Appends without checking for duplicates, so the same item token can appear more than once.
	 */
	public void addItem(LineItem item) {
		this.items.add(item);
	}
	
	/**
	 * Replaces the first item with a matching token and keeps its position, otherwise appends. For
	 * example, with items A, B, C, putting a new B' with B's token gives A, B', C. A null token on
	 * the new item throws NullPointerException as soon as the list is not empty.
	 */
	public void putItem(LineItem item) {
		boolean itemExists = false;
		String lineItemToken = item.getItemToken();
		int existingItemIndex = 0;
		
		for (int i = 0; i < this.items.size(); i++) {
			LineItem li = (LineItem) this.items.get(i);
			if (lineItemToken.equals(li.getItemToken())) {
				itemExists = true;
				existingItemIndex = i;
				break;
			}
		}
		
		if (itemExists) {
			this.items.set(existingItemIndex, item);
		} else {
			this.items.add(item);
		}
		
	}

	public String getCouponCode() {
		return couponCode;
	}

    public String getMode() {
        return mode;
    }

	private String couponCode = null;

	/**
	 * Returns the live list, so any change a caller makes to it changes the cart.
	 */
	public ArrayList<LineItem> getItems() {
		return items;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getCustomerId() {
		return customerId;
	}
	
	public int getQuantity() {
		return quantity;
	}

    /**
     * Uses List.remove(Object), so it removes only the first element equal to item under
     * LineItem's equals.
     */
    public void removeItem(LineItem item) {
        this.items.remove(item);
    }

	/**
	 * Mode goes back to its starting value "1" so that a cleared cart matches a new one; items are
	 * emptied in place, so a list obtained earlier from getItems is emptied too.
	 */
	public void clear() {
		this.sessionId = null;
		this.customerId = null;
		this.items.clear();
		this.couponCode = null;
        this.mode = "1";
	}

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
	
    public void setSessionId(String sessionId) {
    	this.sessionId = sessionId;
    }
    
    public void setCustomerId(String customerId) {
    	this.customerId = customerId;
    }

}
