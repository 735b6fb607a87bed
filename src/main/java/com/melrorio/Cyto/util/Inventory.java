/*
 * Collects the owned SKUs that IabHelper adds; the getter returns the live list itself.
 */
package com.melrorio.Cyto.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	List<String> mOwnedSkus = new ArrayList<>();

	public List<String> getAllOwnedSkus() {
		return mOwnedSkus;
	}
}
