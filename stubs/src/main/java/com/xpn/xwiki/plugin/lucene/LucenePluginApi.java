// Stand-in for XWiki 2.x: the script API of the Lucene plugin.
package com.xpn.xwiki.plugin.lucene;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * Runs full-text searches over the wiki's documents. Each search indexes the saved documents in
 * memory: fields name, space, fullname, lang, title, content, one field "Class.field" per object
 * field, and "ft" (the default field) holding title, content and object values.
 */
public class LucenePluginApi extends Api
{
    public LucenePluginApi(XWikiContext context)
    {
        super(context);
    }

    /**
     * @return the documents of those wikis and languages that the Lucene query finds and that the
     *         context user may view
     */
    public SearchResults getSearchResults(String query, String sortField, String virtualWikiNames,
        String languages)
    {
        List<String> fullNames = new ArrayList<String>();
        // Only the current wiki is ever searched here. If the list leaves it out, the result is
        // empty, and any other wikis the list names are ignored, whereas the XWiki plugin searches
        // each wiki the list names.
        if ((virtualWikiNames != null)
            && !Arrays.asList(virtualWikiNames.split(",")).contains(context.getDatabase())) {
            return new SearchResults(fullNames);
        }
        Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
        try {
            // The index is built afresh in memory from every saved document on each search,
            // whereas the XWiki plugin keeps a persistent index that its background indexer
            // updates as documents change.
            IndexSearcher searcher = new IndexSearcher(IndexReader.open(buildIndex(analyzer)));
            BooleanQuery all = new BooleanQuery();
            all.add(new QueryParser(Version.LUCENE_36, "ft", analyzer).parse(query), Occur.MUST);
            if ((languages != null) && (languages.trim().length() > 0)) {
                BooleanQuery langs = new BooleanQuery();
                for (String lang : languages.split(",")) {
                    langs.add(new TermQuery(new Term("lang", lang.trim().toLowerCase())),
                        Occur.SHOULD);
                }
                all.add(langs, Occur.MUST);
            }
            Sort sort = (sortField == null) ? Sort.RELEVANCE
                : new Sort(new SortField(sortField, SortField.STRING));
            for (ScoreDoc hit : searcher.search(all, null, Math.max(1, searcher.maxDoc()), sort)
                .scoreDocs) {
                String fullName = searcher.doc(hit.doc).get("fullname");
                if (!fullNames.contains(fullName) && context.getWiki().getRightService()
                    .hasAccessLevel("view", context.getUser(), fullName, context)) {
                    fullNames.add(fullName);
                }
            }
            searcher.close();
        } catch (Exception exp) {
            throw new IllegalArgumentException("Lucene search failed for [" + query + "]", exp);
        }
        return new SearchResults(fullNames);
    }

    private RAMDirectory buildIndex(Analyzer analyzer) throws XWikiException, IOException
    {
        RAMDirectory directory = new RAMDirectory();
        IndexWriter writer = new IndexWriter(directory,
            new IndexWriterConfig(Version.LUCENE_36, analyzer));
        for (XWikiDocument doc : context.getWiki().getHibernateStore().searchDocuments("", 0, 0,
            null, context)) {
            String lang = "".equals(doc.getLanguage()) ? doc.getDefaultLanguage()
                : doc.getLanguage();
            Document entry = new Document();
            entry.add(new Field("fullname", doc.getFullName(), Field.Store.YES,
                Field.Index.NOT_ANALYZED));
            entry.add(new Field("lang", lang.toLowerCase(), Field.Store.NO,
                Field.Index.NOT_ANALYZED));
            StringBuilder fullText = new StringBuilder();
            add(entry, fullText, "name", doc.getName());
            add(entry, fullText, "space", doc.getSpace());
            add(entry, fullText, "title", doc.getTitle());
            add(entry, fullText, "content", doc.getContent());
            for (Vector<BaseObject> objs : doc.getXObjects().values()) {
                for (BaseObject obj : objs) {
                    for (String field : obj.getPropertyNames()) {
                        add(entry, fullText, obj.getClassName() + "." + field,
                            String.valueOf(obj.getValue(field)));
                    }
                }
            }
            entry.add(new Field("ft", fullText.toString(), Field.Store.NO, Field.Index.ANALYZED));
            writer.addDocument(entry);
        }
        writer.close();
        return directory;
    }

    private void add(Document entry, StringBuilder fullText, String field, String value)
    {
        if (value != null) {
            entry.add(new Field(field, value, Field.Store.NO, Field.Index.ANALYZED));
            if (!"name".equals(field) && !"space".equals(field)) {
                fullText.append(value).append('\n');
            }
        }
    }
}
