/*
 * Holds one voice tag's unique ID and name as an immutable value, shortening an overlong name when
 * it is built. equals and hashCode work on both fields together, and getByteLength and
 * getNameBytes give the entry's size and its name bytes, the latter through Packet.encode.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.packet.Packet;

/**
 * 音声指示語の単体データ。音声指示語の名称とそれに対応する固有IDを持つ。
 */
public class VoiceTagListElement {

	//-------------------------------------------------------------------------------------------
	// 定数
	//-------------------------------------------------------------------------------------------
	
	/** 
	 * 音声指示語のサイズの最大
	 */
	public static final int MAX_SIZE_ELEMENT_NAME = 255;
	
	
	//-------------------------------------------------------------------------------------------
	// インスタンス変数
	//-------------------------------------------------------------------------------------------
	
	/**
	 * 音声指示語の固有ID
	 */
	private final int uniqueID;
	
	/**
	 * 音声指示語の名称
	 */
	private final String name;
	
	
	//-------------------------------------------------------------------------------------------
	// コンストラクタ
	//-------------------------------------------------------------------------------------------
	
	public VoiceTagListElement(final int uniqueID, final String name) {
		this.uniqueID = uniqueID;
		
		// The length check below counts bytes in the platform default charset, so a name of 255 or
		// fewer characters can still go over the limit when some characters take several bytes.
		String trimmed = name;
		// 長さを丸める
		if (name.getBytes().length > MAX_SIZE_ELEMENT_NAME) {
			// Overlong input is not rejected; a warning goes to standard error and construction
			// carries on with a shortened name.
			System.err.println("Warning: truncating name " + name + " because it exceeds the length " + MAX_SIZE_ELEMENT_NAME);
			
			// Cutting keeps at most 255 characters; for example, a 300-character name keeps its
			// first 255, while a 200-character name that is over 255 bytes keeps all 200, because
			// min picks its length.
			trimmed = name.substring(0, Math.min(MAX_SIZE_ELEMENT_NAME, name.length()));
		}
		
		this.name = trimmed;
	}
	

	//-------------------------------------------------------------------------------------------
	// オブジェクト共通
	//-------------------------------------------------------------------------------------------
	
	/**
	 * ハッシュコードを返す。
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 31*result + uniqueID;
		result = 31*result * name.hashCode();
		
		return result;
	}
	
	/**
	 * デバグ用の文字列表現を返す。
	 */
	@Override
	public String toString() {
		return String.format("VoiceTagListElement: name=%s, index=%d", name, uniqueID);
	}
	
	/**
	 * このオブジェクトと与えられたオブジェクトが等しいかどうかを返す。
	 * 
	 * 内容が同じである場合は等しいとみなす。
	 */
	@Override
	public boolean equals(final Object o) {
		// 参照が一緒なら等しい
		if (this == o) {
			return true;
		}
		
		// クラスが違ったら等しくない
		if (!(o instanceof VoiceTagListElement)) {
			return false;
		}

		// The cast cannot fail, since instanceof has just returned true, which also rules out
		// null.
		VoiceTagListElement element = (VoiceTagListElement)o;
		// 名前と固有IDを比較する
		if (!name.equals(element.name) || uniqueID != element.uniqueID) {
			return false;
		}
		
		return true;
	}
	
	
	//-------------------------------------------------------------------------------------------
	// インスタンスメソッド
	//-------------------------------------------------------------------------------------------
	
	/**
	 * この音声指示語のバイト列表現でのサイズを返す。
	 */
	public final int getByteLength() {
		// Name length(1), Name, Index number(4)
		return 1 + name.length() + 4;
	}
	
	/**
	 * 音声指示語の名称を返す。
	 * @return 音声指示語の名称。
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * 音声指示語の名称をバイト列表現にして返す。
	 */
	public final byte[] getNameBytes() {
		// The byte form comes from Packet.encode, not from String.getBytes as in the constructor's
		// length check.
		return Packet.encode(name);
	}
	
	/**
	 * 音声指示語の固有IDを返す。
	 * @return 音声指示語の固有ID。
	 */
	public final int getUniqueID() {
		// The ID is stored as given; the constructor neither checks nor limits it.
		return uniqueID;
	}
}
