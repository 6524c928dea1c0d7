/*
 * Holds a list of hinted languages and a strict flag. The private constructor means instances come
 * only from the nested Builder, and equals and hashCode both use the two values.
 */
package app.language;

import common.HashUtil;
import common.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class LanguageHints {

  private final List languages;

  private final boolean strict;

  private LanguageHints(List languages, boolean strict) {
    // Rejects a null list; the Builder always passes a non-null list, which is empty by default.
    Preconditions.checkNotNull(languages, "Provided hinted languages can not be null"); 
    this.languages = languages;
    this.strict = strict;

  }

  public List getLanguages(){
    // Returns the stored list itself, so a caller's changes show up in this object and change its
    // hash.
    return languages;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof LanguageHints)) {
      return false;
    }
    LanguageHints other = (LanguageHints) obj;
    return languages.equals(other.getLanguages()) && strict == other.strict;
  }

  @Override
  public int hashCode() {
    return HashUtil.hash(languages, strict);
  }

  public static class Builder {
    private List languages = new ArrayList<>();
    private boolean strict = false;

    public Builder() {
    }

    /**
     * Hands the builder's own list to the new object without copying it.
     */
    public LanguageHints build(){
      return new LanguageHints(languages, strict);
    }
    
  }

}
