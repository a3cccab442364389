-- The search index of a document (SearchDatabaseHelper, version 38), read by SqlScriptRunner:
-- each statement ends with ";" and a blank line.

-- One row per indexed PDF page: its place in the document (article, layout, spread, page of the
-- spread), its PDF and preview paths relative to the document folder, its caption.
CREATE TABLE Page (
    ArticleId INTEGER,
    LayoutCode TEXT,
    SpreadId INTEGER,
    PageId INTEGER,
    PdfPath TEXT,
    PreviewPath TEXT,
    PageName TEXT,
    IndexInPdf INTEGER,
    IssueId TEXT
);

-- The page's text, under the rowid of its Page row.
CREATE VIRTUAL TABLE PageContent USING fts3(Content);

-- A row once the whole document is indexed.
CREATE TABLE Indexed (
    IsIndexed INTEGER
);
