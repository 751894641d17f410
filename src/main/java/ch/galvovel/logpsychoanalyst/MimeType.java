/*
 * Describes a MIME type with its extension, icon and description. Equality and hashing use only
 * the mimetype string.
 */
package ch.galvovel.logpsychoanalyst;

/**
 * MIME type representation in LogPsychoAnalyst.
 */
public class MimeType {

    public String mimetype = null;
    public String extension = null;
    public String icon = null;
    public String description = null;
    
    public MimeType(String mimetype,String extension,String icon,String description){
        this.mimetype = mimetype;
        this.extension = extension;
        this.icon = icon;
        this.description = description;
    }
    
    public boolean equals(Object o){
        if(o.getClass() != this.getClass() ) return false;
        MimeType m = (MimeType)o;
        return mimetype.equals(m.mimetype);
    }
    
    /**
     * With icon "text" and mimetype "text/html", this gives "<img src=images/mimetypes/text.png>
     * text/html".
     */
    public String getNameHTML(){
    
        return new StringBuffer("<img src=images/mimetypes/").append(icon).append(".png> ").append(mimetype).toString();
    }
    
    public int hashCode() {
        return mimetype.hashCode();
    }
}
