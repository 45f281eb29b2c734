-- The elderio tables that GoLocusLoader reads and writes, with the one GOTERM property type.
-- Safe to load again: nothing that exists is dropped or added twice.
CREATE TABLE IF NOT EXISTS locus_property_type (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS locus_property (
  id INT AUTO_INCREMENT PRIMARY KEY,
  locus_property_type_id INT NOT NULL,
  label VARCHAR(64) NOT NULL,
  description TEXT,
  additional TEXT
);

CREATE TABLE IF NOT EXISTS go_locus (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64),
  chrom VARCHAR(16) NOT NULL,
  strand CHAR(1) NOT NULL,
  txStart INT NOT NULL,
  txEnd INT NOT NULL
);

CREATE TABLE IF NOT EXISTS go_locus_property (
  go_locus_id INT NOT NULL,
  locus_property_id INT NOT NULL,
  PRIMARY KEY (go_locus_id, locus_property_id)
);

INSERT IGNORE INTO locus_property_type (name) VALUES ('GOTERM');
