/**
 * Marks the org.apache.hive.common package with a build annotation recording its version, source
 * revision, branch and source checksum.
 */
@HiveVersionAnnotation(version = "2.2.0", shortVersion = "2.2.0", revision = "da840b0f8fa99cab9f004810cd22abc207493cae", branch = "branch-2.2", user = "builder", date = "Tue Jul 25 09:59:52 PDT 2017", url = "git://buildhost.example/Users/builder/work/code/hive", srcChecksum = "6b2fd8fea494a757e2b7fe2c5102d8dc")
package org.apache.hive.common;
