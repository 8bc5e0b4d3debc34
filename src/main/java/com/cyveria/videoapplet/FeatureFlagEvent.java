/*
 * Event carrying either two text values or ten on/off flags, along with the source that
 * EventObject requires. The flag constructor reads one character per flag from a string. Texts
 * that are not given stay null and flags that are not given stay false. The setters let any flag
 * be changed after construction.
 */
package com.cyveria.videoapplet;

import java.util.EventObject;

public class FeatureFlagEvent  extends EventObject 
{
	private String firstText= null;
	private String secondText= null;
	
	private boolean flag0= false;
	private boolean flag1= false;
	private boolean flag2= false;
	private boolean flag3= false;
	private boolean flag4= false;
	private boolean flag5= false;
	private boolean flag6= false;
	private boolean flag7= false;
	private boolean flag8= false;
	private boolean flag9= false;
	
	public FeatureFlagEvent(Object source)
	{
		super(source);
	}
	
	public FeatureFlagEvent(Object source, String text1, String text2)
	{
		super(source);
		firstText= text1;
		secondText= text2;
	}
	
	/**
	 * True only when the two-text constructor received a non-null first value; the other
	 * constructors leave it null.
	 */
	public boolean hasFirstText()
	{
		if (firstText == null)
		{
			return false;
		}
		return true;		
	}
	
	/**
	 * Only the first ten characters are read, and any characters after them are ignored; both text
	 * fields stay null, so hasFirstText returns false.
	 */
	public FeatureFlagEvent(Object source, String flags)
	{
		super(source);
		
		// On Off
		flag0= parseFlag(0, flags);
		flag1= parseFlag(1, flags);
		flag2= parseFlag(2, flags);
		flag3= parseFlag(3, flags);
		flag4= parseFlag(4, flags);
		flag5= parseFlag(5, flags);
		flag6= parseFlag(6, flags);
		flag7= parseFlag(7, flags);
		flag8= parseFlag(8, flags);
		flag9= parseFlag(9, flags);
	}
	
	/**
	 * Returns true only for the character '1' at the given index; any other character, or an index
	 * at or past the end, gives false. For example "1x01" sets flag0 and flag3 true, flag1 and
	 * flag2 false, and flags 4 to 9 false because the string has only four characters. A null
	 * string throws NullPointerException.
	 */
	private boolean parseFlag(int location, String flags)
	{
		if (flags.length() <= location)
		{
			return false;
		}
		
		if (flags.charAt(location) == '1')
		{
			return true;
		}
		
		return false;
	}

	public boolean getFlag0() {
		return flag0;
	}

	public boolean getFlag1() {
		return flag1;
	}

	public boolean getFlag2() {
		return flag2;
	}

	public boolean getFlag3() {
		return flag3;
	}

	public boolean getFlag4() {
		return flag4;
	}

	public boolean getFlag5() {
		return flag5;
	}

	public boolean getFlag6() {
		return flag6;
	}

	public boolean getFlag7() {
		return flag7;
	}

	public boolean getFlag8() {
		return flag8;
	}

	public boolean getFlag9() {
		return flag9;
	}
	
	public String getFirstText()
	{
		return firstText;
	}
	
	public String getSecondText()
	{
		return secondText;
	}

	public void setFlag0(boolean flag0) {
		this.flag0 = flag0;
	}

	public void setFlag1(boolean flag1) {
		this.flag1 = flag1;
	}

	public void setFlag2(boolean flag2) {
		this.flag2 = flag2;
	}

	public void setFlag3(boolean flag3) {
		this.flag3 = flag3;
	}

	public void setFlag4(boolean flag4) {
		this.flag4 = flag4;
	}

	public void setFlag5(boolean flag5) {
		this.flag5 = flag5;
	}

	public void setFlag6(boolean flag6) {
		this.flag6 = flag6;
	}

	public void setFlag7(boolean flag7) {
		this.flag7 = flag7;
	}

	public void setFlag8(boolean flag8) {
		this.flag8 = flag8;
	}

	public void setFlag9(boolean flag9) {
		this.flag9 = flag9;
	}
}
