-- The platform's metadata tables kept in step by the metadata services
-- (/testcenter/dwrequester/service/metadata/...). Load into the schema the services connect to.

CREATE TABLE dw_rdbms_relations (
    primary_table_no VARCHAR(100) NOT NULL,
    primary_table_pk VARCHAR(255) NOT NULL,
    reference_table_no VARCHAR(100) NOT NULL,
    reference_table_pk VARCHAR(255) NOT NULL,
    `type` VARCHAR(20)
);

CREATE TABLE dw_rdbms_tables (
    table_name VARCHAR(100) NOT NULL PRIMARY KEY,
    table_display_name VARCHAR(255),
    table_description VARCHAR(1000),
    delete_constraint VARCHAR(1) NOT NULL,
    hint_field VARCHAR(255)
);

CREATE TABLE dw_rdbms_fields (
    table_name VARCHAR(100) NOT NULL,
    seq INT NOT NULL,
    field_name VARCHAR(100) NOT NULL,
    is_key VARCHAR(1) NOT NULL,
    field_type VARCHAR(50),
    status_code VARCHAR(1) NOT NULL,
    field_display_name VARCHAR(255),
    scale VARCHAR(10),
    default_value VARCHAR(255),
    nullable VARCHAR(1) NOT NULL,
    is_version VARCHAR(1) NOT NULL,
    size VARCHAR(10),
    is_auto_increment VARCHAR(1) NOT NULL,
    PRIMARY KEY (table_name, field_name)
);
