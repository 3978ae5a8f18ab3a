package com.cyvevex.dp4mobile.common.models.richtext;

/**
 * One styled piece of text; defaults are index -1, alignment 4 (left) and all flags off until set.
 */
public class TextRun {

		
		private String text;
		/**
		 * -1 stays until setIndex is called, so callers can tell an unset index apart from
		 * position 0.
		 */
		private int index = -1;
		private int alignment = 4;
		private boolean bold = false;
		private boolean italic = false;
		private boolean hidden = false;
		
		/**
		 * @return the alignment: 4 left, 8 right, 1 center
		 */
		public int getAlignment() {
			return alignment;
		}
		
		/**
		 * @return the index
		 */
		public int getIndex() {
			return index;
		}
		
		/**
		 * @return the text
		 */
		public String getText() {
			return text;
		}
		
		/**
		 * @return the bold
		 */
		public boolean isBold() {
			return bold;
		}
		
		/**
		 * @return the hidden
		 */
		public boolean isHidden() {
			return hidden;
		}
		
		/**
		 * @return the italic
		 */
		public boolean isItalic() {
			return italic;
		}
		
		/**
		 * @param alignment the alignment to set: 4 left, 8 right, 1 center
		 */
		public void setAlignment(int alignment) {
			this.alignment = alignment;
		}
		
		/**
		 * @param bold the bold to set
		 */
		public void setBold(boolean bold) {
			this.bold = bold;
		}
		
		/**
		 * @param index the index to set
		 */
		public void setIndex(int index) {
			this.index = index;
		}
		/**
		 * @param hidden the hidden to set
		 */
		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}
		
		/**
		 * @param italic the italic to set
		 */
		public void setItalic(boolean italic) {
			this.italic = italic;
		}
		
		/**
		 * @param text the text to set
		 */
		public void setText(String text) {
			this.text = text;
		}
		
		@Override
		public String toString() {
			// Lists text, index and the three flags; alignment is not included, so two runs
			// differing only in alignment print alike.
			StringBuilder sb = new StringBuilder();
			// A null text prints as "value=null" through string concatenation rather than failing.
			sb.append("value="+this.text).append(", ");
			sb.append("index="+this.index).append(", ");
			sb.append("hidden="+this.hidden).append(", ");
			sb.append("bold="+this.bold).append(", ");
			sb.append("italic="+this.italic);
			return sb.toString();
		}
	}
