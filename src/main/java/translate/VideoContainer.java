package translate;

import java.util.List;

/**
 * Translate state saved as JSON in file "translate": never-translate languages and sites, and the
 * target language.
 */
public class VideoContainer {
    private List<String> neverLanguages;
    private List<String> neverSites;
    private String targetLanguage;

    public List<String> getNeverLanguages() {
        return neverLanguages;
    }

    public void setNeverLanguages(List<String> neverLanguages) {
        this.neverLanguages = neverLanguages;
    }

    public List<String> getNeverSites() {
        return neverSites;
    }

    public void setNeverSites(List<String> neverSites) {
        this.neverSites = neverSites;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }
}
