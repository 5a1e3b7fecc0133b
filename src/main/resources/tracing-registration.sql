-- The registration requests that NameSpaceAutoRegistration marks as PROCESSED.
CREATE TABLE TracingRegistration (
    namespace VARCHAR(255) NOT NULL,
    status VARCHAR(32),
    statusUpdateTime TIMESTAMP,
    generatedEsUserName VARCHAR(64)
);
