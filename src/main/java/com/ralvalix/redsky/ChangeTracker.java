/*
 * Exposes Observable's protected setChanged and clearChanged so other classes can call them.
 */
package com.ralvalix.redsky;

import java.util.Observable;

class ChangeTracker extends Observable {

	public void clearChanged() {
		super.clearChanged();
	}
	
	public void setChanged() {
		super.setChanged();
	}
	
}
