-- Schema of a catalog's database (catalog.sqlite) and of its auxiliary copy (attached as "aux"),
-- as the SQL of net/jalsavo/papyrus/store/CatalogDAO reads and writes them. attr and params hold JSON text.
-- src/main/assets/Papyrus/auxiliary.sqlite, the empty template of both, is made from this file:
--   python3 -c "import sqlite3,sys; d=sqlite3.connect(sys.argv[1]); d.executescript(open(sys.argv[2]).read())" \
--     src/main/assets/Papyrus/auxiliary.sqlite src/main/sql/catalog.sql
PRAGMA page_size = 1024;
CREATE TABLE showcases (id TEXT NOT NULL, showcase TEXT NOT NULL, attr TEXT, item TEXT, series TEXT, PRIMARY KEY (id, showcase));
CREATE TABLE showcase_to_category (id TEXT, showcase TEXT, category TEXT);
CREATE TABLE showcase_to_membership (id TEXT, showcase TEXT, membership TEXT);
CREATE TABLE collections (id TEXT NOT NULL, collection TEXT NOT NULL, attr TEXT, item TEXT, series TEXT, PRIMARY KEY (id, collection));
CREATE TABLE collection_to_category (id TEXT, collection TEXT, category TEXT);
CREATE TABLE collection_to_membership (id TEXT, collection TEXT, membership TEXT);
CREATE TABLE banners (id TEXT NOT NULL, banner TEXT NOT NULL, attr TEXT, PRIMARY KEY (id, banner));
CREATE TABLE banner_to_category (id TEXT, banner TEXT, category TEXT);
CREATE TABLE panes (id TEXT NOT NULL, panes TEXT NOT NULL, attr TEXT, PRIMARY KEY (id, panes));
CREATE TABLE panes_to_category (id TEXT, panes TEXT, category TEXT);
CREATE TABLE products (id TEXT PRIMARY KEY, free_of_charge INTEGER, attr TEXT);
CREATE TABLE product_to_item (product TEXT, item TEXT);
CREATE TABLE product_to_store (product TEXT, store TEXT);
CREATE TABLE items (id TEXT PRIMARY KEY, attr TEXT);
CREATE TABLE item_to_series (item TEXT, series TEXT);
CREATE TABLE series (id TEXT PRIMARY KEY, attr TEXT);
CREATE TABLE memberships (id TEXT PRIMARY KEY, attr TEXT);
CREATE TABLE points (id TEXT PRIMARY KEY, attr TEXT);
CREATE TABLE events (id TEXT PRIMARY KEY, attr TEXT);
CREATE TABLE apps (id TEXT PRIMARY KEY, attr TEXT);
CREATE TABLE ads (id TEXT PRIMARY KEY, attr TEXT);
CREATE TABLE notifications (id TEXT PRIMARY KEY, attr TEXT);
CREATE TABLE categories (id TEXT, subcatalog TEXT, attr TEXT);
CREATE TABLE subcatalogs (id TEXT PRIMARY KEY, attr TEXT);
CREATE TABLE subviews (id TEXT PRIMARY KEY, type TEXT, attr TEXT);
CREATE TABLE auxiliary (id TEXT, auxiliary TEXT, attr TEXT);
CREATE TABLE promos (id TEXT, promos TEXT, attr TEXT);
CREATE TABLE purchases (id TEXT, purchases TEXT, attr TEXT);
CREATE TABLE readings (id TEXT, readings TEXT, attr TEXT);
CREATE TABLE states (id TEXT PRIMARY KEY, params TEXT);
