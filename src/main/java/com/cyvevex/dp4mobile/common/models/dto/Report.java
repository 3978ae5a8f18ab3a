/*
 * A titled report with a summary and an ordered list of labelled counts, which grows through
 * addItem.
 */
package com.cyvevex.dp4mobile.common.models.dto;

import java.util.ArrayList;
import java.util.List;

public class Report {

	/**
	 * This is a non-static inner class, so each item keeps a reference to its Report, and only
	 * Report code or subclasses can call the protected constructor.
	 */
	public class ReportItem {

		private final String label;

		private final int count;

		protected ReportItem(String label, int count) {
			this.label = label;
			this.count = count;
		}

		public int getCount() {
			return this.count;
		}

		public String getLabel() {
			return this.label;
		}

	}

	private final String title, summary;

	private final List<ReportItem> items;

	public Report(String title, String summary) {

		this.title = title;
		this.summary = summary;
		this.items = new ArrayList<ReportItem>();
	}

	public void addItem(String label, int count) {

		this.items.add(new ReportItem(label, count));
	}

	/**
	 * Returns the live list, so any change a caller makes to it also changes this report.
	 */
	public List<ReportItem> getItems() {
		return this.items;
	}

	public String getTitle() {
		return this.title;
	}

	public String getSummary() {
		return this.summary;
	}

}
