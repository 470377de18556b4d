/*
 * Parses web-service XML strings with Android's pull parser and decrypts AES payloads. analysisXML
 * walks an outer envelope and feeds each text node to analysisContentXML. That method parses the
 * text as a second XML document and turns every element named by nodeMap's "parentNode" into one
 * map of child-element texts plus chosen attributes. analysisAESXML instead hands non-blank text
 * to Decrypt, which Base64-decodes it and runs AES/CBC decryption. analysisContentXMLNodeStr pulls
 * out the text of one named element, and every parser prints its exceptions and returns what it
 * had collected.
 */
package com.solmerex.business.manager.webservice;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;

public class XMLDocumentAnalysis {
	/**
	 * IV for Decrypt(String, String), turned into bytes by getBytes() with the default charset; it
	 * must match the vector the sender encrypted with.
	 */
	private static final String iv = "0102030405060708";
	/**
	 * Each TEXT event of the outer document is passed to analysisContentXML with the same nodeMap,
	 * and all rows are appended in document order. For example, a body whose text holds two row
	 * elements yields two maps, while whitespace-only text between tags holds no matching element
	 * and adds nothing. A parse error ends the walk but keeps the rows already gathered.
	 */
	public static ArrayList<HashMap<String, String>> analysisXML(String xmlStr,HashMap<String,Object> nodeMap) {
		Log.e("解析xml", "开始");
		ArrayList<HashMap<String,String>> xmlList = new ArrayList<HashMap<String,String>>();
		try
        {
            XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
            parser.setInput(new StringReader(xmlStr)); //设置输入流
           
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	String nodeName = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                    	nodeName = parser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                    	String xmlcontent = parser.getText();
                    	xmlList.addAll(analysisContentXML(xmlcontent, nodeMap));
                    	break;
                }
                eventType = parser.next();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
		Log.e("解析xml", "结束");
		return xmlList;
	}
	
	/**
	 * Each non-blank text overwrites the previous result, so the value of the last one is
	 * returned, null included when its decryption fails. The result is also null when the document
	 * has no non-blank text.
	 */
	public static String analysisAESXML(String xmlStr) {
		Log.e("解析xml", "开始");
		/*
		 * 用来保存需要解析的内容
		 */
		String xmlList = null;
		try
        {
            XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
            parser.setInput(new StringReader(xmlStr)); //设置输入流
           
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	String nodeName = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                    	nodeName = parser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                    	String body = parser.getText();
                    	// Whitespace between tags is skipped so it cannot overwrite the decrypted
                    	// payload.
                    	if (body.trim().length() > 0)
                    		xmlList=Decrypt(body);
                    	break;
                }
                eventType = parser.next();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
		Log.e("解析xml", "结束");
		return xmlList;
	}
	
	/**
	 * 解析Body节点内部的数据
	 * @param xmlStr
	 * @param nodeMap
	 * @return
	 */
	public static ArrayList<HashMap<String,String>> analysisContentXML(String xmlStr,HashMap<String,Object> nodeMap){
		// nodeMap must be non-null because these lookups run outside the try and throw to the
		// caller. "parentNode" names the row element, and "attributes" optionally lists attribute
		// names to copy from that row's start tag.
		String parentNode = (String) nodeMap.get("parentNode");
		ArrayList<String> attributes = (ArrayList<String>) nodeMap.get("attributes");
		/*
		 * 用来保存需要解析的内容
		 */
		ArrayList<HashMap<String,String>> xmlList = new ArrayList<HashMap<String,String>>();
		
		try
        {
			// This is non-null only between a matching row's start and end tags, so child elements
			// outside any row are ignored.
			HashMap<String,String> nodeMapResult = null;
			XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(new StringReader(xmlStr)); //设置输入流

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					nodeName = parser.getName();
					// Example: parentNode "row" with attributes [id] turns <row
					// id="7"><name>A</name><note/></row> into {id=7, name=A, note=""}. The match
					// ignores case, so <ROW> also opens a row, and a null parentNode never
					// matches.
					if (nodeName.equalsIgnoreCase(parentNode)) {
						/*
						 * <row>
						 * 如果节点名字和我们想要解析的表行节点字符串一致，则开始解析
						 */
						nodeMapResult = new HashMap<String, String>();
						if (attributes!=null) {
							for (String nameStr : attributes) {
								// getAttributeValue returns null for an attribute the tag lacks,
								// so that key is stored with a null value.
								nodeMapResult.put(nameStr, parser.getAttributeValue(null, nameStr));
							}
						}
					} else if(nodeMapResult!=null){
						/*
						 * <nodeName>
						 */
						nodeName = parser.getName();
						// Reading one event ahead consumes the child's text, so the outer loop's
						// next() lands on the child's end tag. A child name that repeats inside
						// one row keeps only its last value.
						int result = parser.next();
						if (result == XmlPullParser.TEXT) {
							/*
							 * 节点的文本值
							 * </nodeName>
							 */
							nodeMapResult.put(nodeName, parser.getText());
						}else{
							/*
							 * 表示节点没有text值
							 */
							nodeMapResult.put(nodeName, "");
						}
					}
					break;
				case XmlPullParser.END_TAG:
					/*
					 * 如果节点名字和我们想要解析的表行节点字符串一致，则这个节点解析结束
					 */
					nodeName = parser.getName();
					// Closing the row stores its map and clears the reference so the next row
					// starts fresh; end tags of children never match here.
					if (nodeName.equalsIgnoreCase(parentNode)) {
						xmlList.add(nodeMapResult);
						nodeMapResult = null;
					}
					break;
				case XmlPullParser.TEXT:
					break;
				}
				eventType = parser.next();
			}
        } catch (Exception e)
        {
            e.printStackTrace();
        }
		
		return xmlList;
		
	}
	
	/**
	 * 解析Body节点内部的数据
	 * 适用于只有一个节点被解析的情况
	 * @param xmlStr
	 * @param nodeStr
	 * @return
	 */
	public static String analysisContentXMLNodeStr(String xmlStr,String nodeStr){
		// Unlike analysisContentXML, this match is case-sensitive and only the first matching
		// element counts. The method returns right after it with the element's text, or null when
		// the element is empty or begins with a child tag. A null nodeStr, a missing element or a
		// parse error also give null.
		String parentNode = nodeStr;
		/*
		 * 用来保存需要解析的内容
		 */
		String nodeMapResult = null;
		
		if (nodeStr!=null) {
			try
	        {
	            XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
	            parser.setInput(new StringReader(xmlStr)); //设置输入流
	            int eventType = parser.getEventType();
	            while (eventType != XmlPullParser.END_DOCUMENT) {
	            	String nodeName = null;
	                switch (eventType) {
	                    case XmlPullParser.START_DOCUMENT:
	                        break;
	                    case XmlPullParser.START_TAG:
	                    	nodeName = parser.getName();
	                    	if (nodeName.equals(parentNode)) {
								int result = parser.next();
								if (result == XmlPullParser.TEXT) {
									/*
									 * 节点的文本值
									 * </nodeName>
									 */
									nodeMapResult = parser.getText();
								}
								return nodeMapResult;
		                    }
	                    	break;
	                    case XmlPullParser.END_TAG:
	                        break;
	                    case XmlPullParser.TEXT:
	                    	
	                    	break;
	                }
	                eventType = parser.next();
	            }
	        } catch (Exception e)
	        {
	            e.printStackTrace();
	        }
		}
		return nodeMapResult;
		
	}
	
	/**
	 * 解密
	 * @param sSrc
	 * @return
	 * @throws Exception
	 */
	public static String decrypt(String sSrc) throws Exception
    {
        String password = "123";
        byte[] mkey = password.getBytes();
        
        String unencode = new String(mkey);
        Key keyType = toKey("1234567890123456".getBytes());
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyType);
        cipher.doFinal(mkey);
        unencode = new String(cipher.doFinal(mkey));
        return new String(cipher.doFinal(mkey));
    }
	/**
	 * Wraps the given bytes unchanged as an AES key spec.
	 */
	private static Key toKey(byte[] key) throws Exception
    {
        SecretKey secretKey = new SecretKeySpec(key, "AES");

        return secretKey;
    }
	
	 /** 
		 * 解密 
		 *  
		 * @param sSrc 
		 *            解密源 
		 * @return 解密后的String 
		 * @throws Exception 
		 */ 
		public static String Decrypt(String sSrc) throws Exception { 
			// Delegates with the class's fixed 16-character key, so analysisAESXML passes only the
			// ciphertext.
			return Decrypt(sSrc, "1234567890123456");
		} 

		/** 
		 * 解密 
		 *  
		 * @param sSrc 
		 *            解密源 
		 * @param sKey 
		 *            解密密钥 
		 *  
		 * @return 解密后的String 
		 * @throws Exception 
		 */ 
		public static String Decrypt(String sSrc, String sKey) throws Exception { 
			// Every failure path returns null rather than throwing. A null key or one that is not
			// 16 characters long is rejected first, and Base64, padding and charset errors are
			// caught and printed.
			try { 
				// 判断Key是否为空 
				if (sKey == null) { 
					return null; 
				} 
				// 判断Key是否为16位 
				if (sKey.length() != 16) { 
					return null; 
				} 
				// A 16-character key gives 16 ASCII bytes, which selects AES-128.
				byte[] raw = sKey.getBytes("ASCII"); 
				SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES"); 
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding"); 
				IvParameterSpec iv_spec = new IvParameterSpec( 
						iv.getBytes()); 
				cipher.init(Cipher.DECRYPT_MODE, skeySpec,iv_spec); 

				// The decoded bytes are the raw ciphertext; malformed Base64 makes Base64.decode
				// throw IllegalArgumentException, which the outer handler turns into null.
				byte[] encrypted1 = Base64.decode(sSrc.getBytes(),
						Base64.DEFAULT); 
				try { 
					byte[] original = cipher.doFinal(encrypted1); 
					// The plaintext is read as UTF-8 whatever the device's default charset is.
					String originalString = new String(original, "UTF-8"); 
					return originalString; 
				} catch (Exception e) { 
					System.out.println(e.toString()); 
					return null; 
				} 
			} catch (Exception ex) { 
				System.out.println(ex.toString()); 
				return null; 
			} 
		} 

}
