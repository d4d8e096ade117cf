/*
 * Stand-in for the Amazon Appstore's product type (Amazon's in-app purchasing SDK can't be had
 * here). The app only passes maps of it along.
 */
package com.amazon.device.iap.model;

public class Product {
}
