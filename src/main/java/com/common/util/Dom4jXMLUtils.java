/*
 * Wraps one dom4j Document and offers XPath lookups of elements, trimmed text and attributes,
 * element adding, and a pretty-printed GB2312 save. Both constructors parse without validation and
 * route every external entity through the resolver at the end. The two-argument constructor builds
 * and saves a new document from an element path when parsing fails. The same path string is read
 * as a classpath resource but is checked for existence and saved to as a file system path, and
 * save() reuses the last path set.
 */
package com.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 读写XML工具类
 */
public class Dom4jXMLUtils
{
	private Document doc;
	
    private String xmlPath = null;
	
	public Dom4jXMLUtils(String xmlClassPath)  
	{   
		// Any failure is printed and leaves doc null, so later lookups throw NullPointerException.
		doc = null;
		try{
	        xmlPath = xmlClassPath;
	        SAXReader saxReader = new SAXReader(false);
	        saxReader.setEntityResolver(new MyEntityResolver());
	        doc = saxReader.read(new InputSource(getClassPathStream(xmlClassPath)));
		}catch(Exception e){
			e.printStackTrace();
			
		}
	}
	public Dom4jXMLUtils(String xmlPath,String xpath) throws Exception  
	{   
		doc = null;
		try{
			this.xmlPath = xmlPath;
			SAXReader saxReader = new SAXReader(false);
			saxReader.setValidation(false);
			saxReader.setIncludeInternalDTDDeclarations(false);
			// 不加载外部实体
			saxReader.setEntityResolver(new MyEntityResolver());
			doc = saxReader.read(new InputSource(getClassPathStream(xmlPath)));
		}catch(DocumentException e){
			// createDocument throws when xpath is blank or a file already exists at xmlPath, and
			// the exception leaves this constructor; save then writes the new document there.
			createDocument(xmlPath,xpath);
			save(xmlPath);
		}
	}
	
	public BufferedReader readFileClassPath(String path) throws Exception
    {
        return new BufferedReader(new InputStreamReader(getClassPathStream(path)));
    }
	
	// Read as bytes, so the parser decodes by the XML declaration (save writes GB2312).
	private InputStream getClassPathStream(String path)
    {
        InputStream input = ClassLoader.getSystemResourceAsStream(path);
        if (input == null) {
        	input = this.getClass().getResourceAsStream("/" + path);
        }
        return input;
    }
    
    // 创建体Dom文档
    public Document createDocument(String xmlPath,String xpath) throws Exception
    {
        // xpath is a chain of elements, so "config/db" makes a root config with a child db. Both
        // failure cases throw an Exception with no message.
        if ((xpath != null) && (xpath.trim().length() != 0))
        {
        	if(!new File(xmlPath).exists()){
        		this.xmlPath = xmlPath;
        		doc = DocumentHelper.createDocument();
	            makeElement(doc, xpath);
	            return doc;
        	}else{
        		throw new Exception();
        	}
        }
        throw new Exception();
    }
    
    // 取得根节点
    public Element getRootElement()
    {
        return doc.getRootElement();
    }
    
    // 取得一个节点
    public Element getNode(String xpath)
    {
        // A lookup with no match returns null, and a node that is not an element, such as an
        // attribute, throws ClassCastException at the cast.
        return (Element) doc.selectSingleNode(xpath);
    }
    
    // 取得一个节点
    public Element getNode(Element base, String xpath)
    {
        return (Element) base.selectSingleNode(xpath);
    }
    
    // 取得指定节点
    public List getNodes(String xpath)
    {
        return doc.selectNodes(xpath);
    }
    
    // 取得指定节点
    public List getNodes(Element base, String xpath)
    {
        return base.selectNodes(xpath);
    }
    
    //取得节点的文本
    public String getText(Object srcElement)
    {   
    	// A missing element gives null rather than empty text, as in the two overloads below.
    	Element element=(Element)srcElement;
    	return element == null ? null : element.getTextTrim();
    }
    
    // 取得指定节点的文本
    public String getText(String xpath)
    {
        Element element = (Element) doc.selectSingleNode(xpath);
        return element == null ? null : element.getTextTrim();
    }
    
    // 取得指定节点的文本
    public String getText(Element base, String xpath)
    {
        Element element = (Element) base.selectSingleNode(xpath);
        return element == null ? null : element.getTextTrim();
    }
    
    //取得节点的属性
    public String getValue(Object srcElement,String attribute)
    {
    	return getValue((Element)srcElement,attribute);
    }
    
    // 取得节点的属性
    public String getValue(Element element, String attribute)
    {
        if (element == null)
            return null;

        // A missing element or attribute gives null, and a present value is trimmed, so " 5 "
        // gives "5".
        Attribute att = element.attribute(attribute);

        if (att == null)
            return null;

        return att.getText().trim();
    }
    
    // 取得节点的属性
    public String getValue(String xpath, String attribute)
    {
        Element element = (Element) doc.selectSingleNode(xpath);

        return getValue(element, attribute);
    }
    
    // 取得节点的属性
    public String getValue(Element base, String xpath, String attribute)
    {
        Element element = (Element) base.selectSingleNode(xpath);

        return getValue(element, attribute);
    }
    
    // 往根节点添加一个节点
    public void addElement(Element element)
    {
        doc.getRootElement().add(element);
    }
    
    // 往根节点添加一个节点
    public void addElement(Element father, Element child)
    {
        // child is placed under father and father is then appended to the root, so both enter the
        // document in one call.
        father.add(child);
        doc.getRootElement().add(father);
    }
    
    // 往根节点添加一个多重节点
    public Element makeElement(Branch father, String xpath)
    {
        return DocumentHelper.makeElement(father, xpath);
    }
    
    // 保存文档
    public void save() throws Exception{
    	save(xmlPath);
    }
    public synchronized void save(String xmlPath) throws Exception
    {
        OutputFormat outputFormat = OutputFormat.createPrettyPrint();
        // The written declaration names GB2312, matching the bytes, so a later read by this class
        // decodes them the same way.
        outputFormat.setEncoding("GB2312");
         //xml通过XMLWriter解析器写入到xml文件
        XMLWriter writer=new XMLWriter(new FileOutputStream(xmlPath), outputFormat);   
        writer.write(doc);
        writer.close();
    }
    // 所有外部实体都解析为空内容
    private class MyEntityResolver implements EntityResolver {

    public InputSource resolveEntity(String publicId, String systemId){
        // Returning a source instead of null keeps the parser from opening the systemId itself.
        return new InputSource(new StringBufferInputStream(""));
    }
}
}
