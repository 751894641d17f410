package ch.galvovel.logpsychoanalyst;

import java.util.Arrays;

public class ProductRefererKeywords
  extends ProductReferer {

  public final static String search_engine_group_id = "searchengine";

  // A list of the keywords present in the group
  private String[] keyword = null;
  private String keywords_orig = null;

  public ProductRefererKeywords() {
  }

  // well-formated keywords XML setter
  public void setSearchEngineKeywords(String keywords) {
    this.keywords_orig = keywords;
    // Splits on runs of commas and whitespace: "foo, bar  baz" gives [foo, bar, baz]. A leading
    // separator yields an empty first entry.
    this.keyword = keywords.split("[,\\s]+");
  }

  // well-formated keywords XML getter
  public String getSearchEngineKeywords() {
    return keywords_orig;
  }

  public String[] getSearchEngineKeywordsArray() {
    return keyword;
  }

  // java style keywords setter (string array)
  public void setSearchEngineKeywordsArray(String[] keywords) {
    this.keyword = keywords;

    // produce a well-formated keywords string
    String temp = Arrays.asList(this.keyword).toString();
    // The list's toString is "[a, b]". Cutting the first and last character leaves "a, b", the
    // same form the string setter accepts.
    keywords_orig = temp.substring(1, temp.length() - 1);
  }

  public void setKeywords(String keywords) {
    this.setSearchEngineKeywords(keywords);
  }

  public String getKeywords() {
    return keywords_orig;
  }

  public String getType() {
    return "Keywords";
  }

  public String getName() {
    // The name is the bracketed list, for example "[foo, bar]". Arrays.asList throws on a null
    // array, which is the state before any keywords are set.
    return Arrays.asList(keyword).toString();
  }

  public boolean isProductReferer(String url, String referer) {
    throw new RuntimeException("unimplemented");
  }

  public String toString() {
    return getName();
  }

}
