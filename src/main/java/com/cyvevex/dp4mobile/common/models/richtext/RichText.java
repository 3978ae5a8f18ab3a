package com.cyvevex.dp4mobile.common.models.richtext;

import java.util.List;

/**
 * Plain holder for a titled block of text made of runs; setters store values as given, with no
 * copying or null checks.
 */
public class RichText {

		private String title;
		private String subtitle;
		private String summary;
		private List<TextRun> runs;
		
		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}
		
		/**
		 * @return the subtitle
		 */
		public String getSubtitle() {
			return subtitle;
		}
		
		/**
		 * @return the summary
		 */
		public String getSummary() {
			return summary;
		}
		
		/**
		 * @return the runs
		 */
		public List<TextRun> getRuns() {
			return runs;
		}
		
		/**
		 * @param title the title to set
		 */
		public void setTitle(String title) {
			this.title = title;
		}
		
		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}
		
		public void setSummary(String summary) {
			this.summary = summary;
		}
		
		/**
		 * The list is kept by reference, so later changes by the caller show through getRuns.
		 */
		public void setRuns(List<TextRun> runs) {
			this.runs = runs;
		}
}
