package com.lorverex.billsapp.application;

import android.app.Application;

import java.util.ArrayList;

import app.model.ContactKey;
import app.model.Customer;
import app.storage.CustomerStore;

/**
 * The app's Application. It holds the customer suggestions shared by the billing and contact
 * screens: one list object for the app's lifetime, refilled in place by loadContacts.
 */
public class Lorverex extends Application {

    private final ArrayList<ContactKey> contacts = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        loadContactsAsync();
    }

    public ArrayList<ContactKey> getContacts() {
        return contacts;
    }

    /**
     * Each key holds the customer token, name and telephone; sort order 0 marks the
     * app's own customers (device contacts use 1). Null names and numbers become "" so that
     * suggestion filtering can match on both.
     */
    public void loadContacts() {
        ArrayList<ContactKey> list = new ArrayList<>();
        for (Object o : CustomerStore.getInstance(this).getPendingCustomers()) {
            Customer customer = (Customer) o;
            String name = customer.getName() != null ? customer.getName() : "";
            String telephone = customer.getTelephone() != null ? customer.getTelephone() : "";
            list.add(new ContactKey(customer.getToken(), name, telephone, 0));
        }
        synchronized (contacts) {
            contacts.clear();
            contacts.addAll(list);
        }
    }

    public void loadContactsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        }).start();
    }
}
