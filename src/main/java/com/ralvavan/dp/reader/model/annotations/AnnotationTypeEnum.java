/*
 * Pairs each annotation kind with a fixed integer code, so kinds can be stored and queried as
 * plain numbers.
 */
package com.ralvavan.dp.reader.model.annotations;

public enum AnnotationTypeEnum {
	NONE(0),
	HIGHLIGHT(1),
	UNDERLINE(2),
	CROSS_OUT(3),
	BOOKMARK(4),
	NOTE(5),
	RECT(6);


	private int _value;
	
	AnnotationTypeEnum(int value) {
		_value = value;
	}
	
	public int getValue() {
		return _value;
	}
	
	/**
	 * Codes 1 to 6 map to their constants, and anything else, such as 0, 7 or -1, falls back to
	 * NONE. So fromInt(x.getValue()) returns x for every constant.
	 */
	public static AnnotationTypeEnum fromInt(int type) {
		AnnotationTypeEnum result;
		switch (type) {
		case 1:
			result = AnnotationTypeEnum.HIGHLIGHT;
			break;
			
		case 2:
			result = AnnotationTypeEnum.UNDERLINE;
			break;
			
		case 3:
			result = AnnotationTypeEnum.CROSS_OUT;
			break;
			
		case 4:
			result = AnnotationTypeEnum.BOOKMARK;
			break;
			
		case 5:
			result = AnnotationTypeEnum.NOTE; 
			break;

		case 6:
			result = AnnotationTypeEnum.RECT;
			break;
			
		default:
			result = AnnotationTypeEnum.NONE;
			break;
		}
		return result;
	}
}
