/*
 * Fits strings to a requested length. Filler pads text with a repeated fill sequence, or cuts it,
 * on the right, or with expand on the left. Limiter shortens text that is too long, keeping its
 * start, end or both with an optional ellipsis. With expand it also strips whitespace at the edges
 * of the kept parts.
 */
package com.dorrelor.utility.tools;

public final class Text{

	private Text(){
		throw new UnsupportedOperationException();
	}
	
	public static final class Filler{
	
		public static String fill(String txt, int length, boolean expand, final char fillSeq){
			return Filler.fill(txt, length, expand, Character.toString(fillSeq));
		}
	
		public static String fill(String txt, int length, boolean expand, final String fillSeq){
			return Filler.fill(txt, length, expand, fillSeq, false);
		}
	
		/**
		 * Without expand, the text's head comes first and the fill follows; with expand, the fill
		 * comes first and the text's tail follows. Example: "ab", length 7, fill "xyz" gives
		 * "abxyzxy", or "abxyzyz" when reverseFillSeq takes the last partial chunk from the fill's
		 * end. An empty fill leaves the result shorter than length.
		 */
		public static String fill(String txt, int length, boolean expand, final String fillSeq, final boolean reverseFillSeq){
			if(length < 0)
				throw new IllegalArgumentException("Length cannot be smaller than zero");
			
			if(length == 0)
				return "";
			
			final int textLength = txt.length();
			
			if(textLength == length)
				return txt;
			
			final int copyTextLength = Math.min(textLength, length);
			
			int start = 0;
			
			// Keeps the last copyTextLength characters, e.g. "abcdef" at length 4 keeps "cdef".
			if(expand)
				start = textLength - copyTextLength;
			
			final StringBuilder strBuild = new StringBuilder(length);
			
			if(!expand)
				strBuild.append(txt, start, start + copyTextLength);
			
			// Negative when the text is longer than length, so no fill is added and only the cut
			// text is returned.
			final int fillAmount = length - textLength;
			
			final int fillSeqLength = fillSeq.length();
			
			if(fillSeqLength > 0){
				int currentFillIndex = 0;
				
				int startIndex;
				
				while(currentFillIndex < fillAmount){
					final int toCutFill = Math.min(fillSeqLength, fillAmount - currentFillIndex);
					
					startIndex = 0;
					
					if(reverseFillSeq){
						startIndex = fillSeqLength - toCutFill;
					}
					
					strBuild.append(fillSeq, startIndex, startIndex + toCutFill);
					
					currentFillIndex += toCutFill;
				}
			}
			
			if(expand){
				strBuild.append(txt, start, start + copyTextLength);
			}
			
			return strBuild.toString();
		}
		
		private Filler(){
			throw new UnsupportedOperationException();
		}
	
	}
	
	public static final class Limiter{
		
		/**
		 * Selectors for limit; any other value falls through to ellipsizing at the end.
		 */
		public final static int TYPE_CENTER = 0x00000035;
		public final static int TYPE_END = 0x00000034;
		public final static int TYPE_START = 0x00000033;
		
		public final static int TYPE_ELLIPSIZE_END = 0x00000066;
		public final static int TYPE_ELLIPSIZE_START = 0x00000065;
		public final static int TYPE_ELLIPSIZE_CENTER = 0x00000067;
		
		private static final String DEFAULT_ELLIPSIS = "...";
		
		public static String limitOnly(String txt, int len, boolean expand){
			return Limiter.limit(txt, len, expand, null, TYPE_END);
		}
		
		public static String limit(String txt, int len, boolean expand){
			return Limiter.limit(txt, len, expand, Limiter.DEFAULT_ELLIPSIS, TYPE_ELLIPSIZE_END);
		}
		
		public static String limit(String txt, int len, boolean expand, int limitType){
			return Limiter.limit(txt, len, expand, Limiter.DEFAULT_ELLIPSIS, limitType);
		}
		
		public static String limit(String txt, int len, boolean expand, String ellipsis, int limitType){
			if(len < 0)
				throw new IllegalArgumentException("Length cannot be smaller than zero");
			
			if(len == 0)
				return "";
			
			final int strLength = txt.length();
			
			// Text that already fits is returned whole, only trimmed when expand is set.
			if(strLength <= len)
				return (expand)?txt.trim():txt;
			
			int ellipsisLength = 0;
			
			if(ellipsis != null){
				ellipsisLength = ellipsis.length();
			}
			
			// An ellipsis longer than len is cut to len, so it never makes the result exceed len.
			if(ellipsisLength > 0 && ellipsisLength > len){
				ellipsisLength = len;
				ellipsis = ellipsis.substring(0, ellipsisLength);
			}
			
			boolean addEllipsis = false;
			
			// length of the kept head and of the kept tail of the text
			int startTextCutLength = 0;
			int endTextCutLength = 0;
			
			switch(limitType){
				case TYPE_ELLIPSIZE_START:
					addEllipsis = true;
					endTextCutLength = len - ellipsisLength;
					break;
					
				case TYPE_START:
					endTextCutLength = len;
					break;
					
				case TYPE_END:
					startTextCutLength = len;
					break;
					
				case TYPE_CENTER:
					endTextCutLength = len / 2;
					startTextCutLength = len - endTextCutLength;
					break;
					
				case TYPE_ELLIPSIZE_CENTER:{
					addEllipsis = true;
					
					final int ellipsisHalf = ellipsisLength / 2;
					final int textCutLength = len / 2;
					
					// split the remaining room around the centered ellipsis
					final int headLength = len - textCutLength - ellipsisHalf;
					
					// Example: len 10 with "...": ellipsisHalf 1, textCutLength 5, head 4, tail 5
					// - 2 = 3, so 4 + 3 + 3 = 10. The max terms move a negative share onto the
					// other part; len 1 yields the one-character ellipsis alone.
					endTextCutLength = textCutLength - (ellipsisLength - ellipsisHalf + Math.max(-headLength, 0));
					startTextCutLength = headLength - Math.max(-endTextCutLength, 0);
				}
				break;
				
				case TYPE_ELLIPSIZE_END:
				default:
					startTextCutLength = len - ellipsisLength;
					addEllipsis = true;
					break;
			}
			
			// A null or empty ellipsis turns each ellipsizing type into a plain cut of the same
			// lengths.
			addEllipsis &= ellipsisLength > 0;
			
			int startIndex = 0;
			int index = strLength - endTextCutLength;
			
			// Characters up to ' ' are stripped from both edges of each kept part, shrinking it,
			// so the result can be shorter than len.
			if(expand){
				while(startTextCutLength > 0 && txt.charAt(startIndex) <= ' '){
					startIndex++;
					startTextCutLength--;
				}
				
				while(startTextCutLength > 0 && txt.charAt(startIndex + startTextCutLength - 1) <= ' '){
					startTextCutLength--;
				}
				
				while(endTextCutLength > 0 && txt.charAt(index) <= ' '){
					index++;
					endTextCutLength--;
				}
				
				while(endTextCutLength > 0 && txt.charAt(index + endTextCutLength - 1) <= ' '){
					endTextCutLength--;
				}
			}
			
			String firstPart = "";
			
			if(startTextCutLength > 0)
				firstPart = txt.substring(startIndex, startIndex + startTextCutLength);
			
			String secondPart = "";
			
			if(endTextCutLength > 0){
				secondPart = txt.substring(index, index + endTextCutLength);
			}
			
			return firstPart + ((addEllipsis)?ellipsis:"") + secondPart;
		}
		
		private Limiter(){
			throw new UnsupportedOperationException();
		}
		
	}

}
