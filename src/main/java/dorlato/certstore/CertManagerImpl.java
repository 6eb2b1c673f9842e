/*
 * Manages certificate records kept on disk as a directory tree under certPath, where each
 * directory named by a DN holds a sign certificate and key and, optionally, a km certificate and
 * key. listRecords walks that tree and builds CertRecord objects that point back at this manager.
 * It passes them through filterByPolicy when any were found. save writes a record into the same
 * layout, and deleteRecord removes its DN directory. loadKeyAndCert decrypts a record's
 * password-encrypted key, and loadPrivateKey and save both go through it. changeKeyPassphrase
 * re-encrypts the keys and swaps the key files on disk. certPath must be set with setCertPath
 * before listRecords runs.
 */
package dorlato.certstore;

import dorlato.asn12.PbeTool;
import dorlato.crypto.KeyDecryptor;
import dorlato.jce.provider.rsa.BtRsaPrivateKey;
import dorlato.security.cert.X509CertInfo;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.util.List;
import java.util.Vector;

public class CertManagerImpl extends CertManager {
    /**
     * Written after the level label on every log line.
     */
    public String logTag = "[BTWCertManagerImpl]";
    /**
     * Levels that log compares against to choose its label; any other int is labelled "NONE ".
     */
    public static int DEBUG_LEVEL = 0;
    public static int INFO_LEVEL = 1;
    public static int WARN_LEVEL = 2;
    public static int ERROR_LEVEL = 3;
    /**
     * When true, listRecords logs at DEBUG level every entry it finds at each depth of the tree.
     */
    public boolean verbose = false;

    /**
     * Root of the store read by listRecords; while it is null, new File(certPath) there throws
     * NullPointerException.
     */
    protected String certPath = null;
    /**
     * The value returned by getName.
     */
    protected String storageType = "HDD";

        /**
         * Depth-first delete: files go first, then each directory once its children are gone. The
         * first failure returns false at once, so earlier siblings stay deleted and the rest of
         * the tree stays in place. For example, a directory holding a file and an empty
         * subdirectory loses the file, then the subdirectory, then itself.
         */
        private boolean deleteRecursively(File currDir) {
        if (!currDir.isDirectory()) {
            return currDir.delete();
        }

        File[] fileList = currDir.listFiles();
        for (int p = 0; p < fileList.length; p++) {
            boolean deleted = deleteRecursively(fileList[p]);
            if (!deleted) {
                return false;
            }
        }
        return currDir.delete();
        }

        /**
         * The buffer is sized from the file length at call time. The loop keeps calling read
         * because one call may return fewer bytes than asked for: with a 100-byte file and reads
         * of 60 then 40, c goes 0, 60, 100 and stops. If the file ends early, read returns -1 and
         * EOFException is thrown.
         */
        private byte[] readFileBytes(File conFile) throws IOException {
        byte[] buf = new byte[(int)conFile.length()];
        FileInputStream fis = new FileInputStream(conFile);
        try {
            int n = buf.length, m;
            for (int c = 0; c < n; c += m) {
                m = fis.read(buf, c, n - c);
                if (m < 0) {
                    throw new EOFException("invalid eof: " + conFile);
                }
            }
        } finally {
            // Closed in finally so the stream is released even when EOFException is thrown.
            fis.close();
        }
        return buf;
        }

    /**
     * 0 - debug : 1 - info : 2 - warn : 3- error
     */
    public void log(int level, String s) {
        {
            String dateTime = CodecUtil.currentDateTime();
            // Every call prints no matter its level; the level only picks the label, and filtering
            // happens in callers through verbose.
            String levelStr = (level == DEBUG_LEVEL) ? "DEBUG" : (level == INFO_LEVEL) ? "INFO " : (level == WARN_LEVEL) ? "WARN " : (level == ERROR_LEVEL) ? "ERROR" : "NONE ";
            System.out.println(dateTime + " " + levelStr + " " + logTag + " " + s);
        }
    }

    /**
     * Return storage type (ex: HDD)
     */
    @Override
    public String getName() {
        return storageType;
    }

    @Override
    public PrivateKey loadPrivateKey(CertRecord certRecord, int keyType, String password) {
        // Index 0 of loadKeyAndCert's result is the decrypted private key, so a wrong password
        // surfaces here as InvalidPasswordException.
        return (PrivateKey) loadKeyAndCert(certRecord, keyType, password)[0];
    }

    /**
     * Both keys are decrypted with the old passphrase before anything is written, so a wrong
     * passphrase changes nothing. The sign key file and the record are replaced before the km key.
     * If the km replacement throws, the sign side is already under the new passphrase.
     */
    public void changeKeyPassphrase(CertRecord certRecord, String oldPassphrase, String newPassphrase) throws IOException {
        // verify old password
        byte[] pbeSignKey = certRecord.getSignPrivateKey();
        // A sign key is required; a km key is optional and handled only when present.
        if (pbeSignKey == null) throw new IllegalArgumentException("invalid pbe private-key (signPri)");
        byte[] pbeKmKey = certRecord.getKmPrivateKey();
        boolean hasKm = (pbeKmKey != null);
        byte[] rawSignKey = null, rawKmKey = null;
        PbeTool oldTool = new PbeTool(oldPassphrase);
        try {
            rawSignKey = oldTool.decryptPrivateInfo(pbeSignKey);
            if (hasKm) rawKmKey = oldTool.decryptPrivateInfo(pbeKmKey);
        } catch (Exception e) {
            // Any exception from either decryption, including malformed key data, is reported as a
            // wrong password.
            throw new InvalidPasswordException("invalid password");
        }

        // create new password
        if (!isStrongPassword(newPassphrase)) throw new PassphrasePolicyException("invalid passphrase-policy");
        PbeTool tool = new PbeTool(newPassphrase);
        byte[] newSignKey = tool.encryptDefault(rawSignKey);
        byte[] newKmKey = null;
        if (hasKm) newKmKey = tool.encryptDefault(rawKmKey);

        // sign private-key
        File srcFile = new File(certRecord.getSignPrivateKeyPath());
        // The new file is named signPri.key in the current file's directory, whatever the current
        // file is called.
        File destFile = replaceKeyFile(srcFile, "signPri", newSignKey, "sign");

        // The record changes only after replaceKeyFile returns, so a throw there leaves the
        // record's old bytes and path.
        certRecord.setSignPrivateKey(newSignKey);
        certRecord.setSignPrivateKeyPath(destFile.getAbsolutePath());

        // km private-key
        if (hasKm) {
            destFile = replaceKeyFile(new File(certRecord.getKmPrivateKeyPath()), "kmPri", newKmKey, "km");

            certRecord.setKmPrivateKey(newKmKey);
            certRecord.setKmPrivateKeyPath(destFile.getAbsolutePath());
        }
    }

    // The new key is written to a temporary file first, so a failed write leaves the old key file in place.
    private File replaceKeyFile(File srcFile, String name, byte[] key, String kind) throws IOException {
        File destFile = new File(srcFile.getParentFile(), name + ".key");
        // The temp file is created in the source's directory, so the rename stays inside that
        // directory.
        File tmpFile = File.createTempFile(name, ".tmp", srcFile.getParentFile());
        try {
            writeFileBytes(tmpFile, key);
        } catch (IOException e) {
            tmpFile.delete();
            throw e;
        }
        if (!srcFile.delete()) {
            tmpFile.delete();
            throw new RuntimeException("old pbe private-key(" + kind + ") is not deleted");
        }
        if (!tmpFile.renameTo(destFile)) throw new IOException("new pbe private-key(" + kind + ") is left in " + tmpFile);
        return destFile;
    }

    /**
     * Deletes the whole directory holding signCert.der, with the km files and anything else in it.
     * It returns false if any entry could not be removed.
     */
    @Override
    public boolean deleteRecord(CertRecord certRecord) throws IOException {
        // enter cert-dir (by signCert.der)
        File currDir = new File(certRecord.getSignCertPath()).getParentFile();
        boolean deleted = deleteRecursively(currDir);
        return deleted;
    }

    /**
     * Writes the record into the store under location, in the layout listRecords reads: the CA
     * directory named by the issuer's organization, USER, then a directory named by the subject's
     * DN with signCert.der and signPri.key (and kmCert.der and kmPri.key). The password must open
     * the record's sign key. The record then points at the written files.
     */
    @Override
    public void save(CertRecord certRecord, String location, String password) throws IOException {
        // Called only to check the password: the decrypted key is discarded, and a wrong password
        // throws InvalidPasswordException before any directory is made.
        loadKeyAndCert(certRecord, SIGN_KEY, password);
        X509CertInfo certInfo = certRecord.getCertInfo();
        String ca = getParameter(certInfo.getIssuerName(), "o");
        if (ca == null) throw new IllegalArgumentException("no organization in the issuer: " + certInfo.getIssuerName());
        // The subject DN string is used verbatim as the directory name; for example, location
        // /store, CA "Foo" and subject "cn=bob" give /store/Foo/USER/cn=bob.
        File dnDir = new File(new File(new File(location, ca), "USER"), certInfo.getSubjectName());
        // mkdirs creates any missing parents; an existing directory is reused, and files already
        // in it are overwritten.
        if (!dnDir.isDirectory() && !dnDir.mkdirs()) throw new IOException("cannot create " + dnDir);

        File signCertFile = new File(dnDir, "signCert.der");
        File signPriKeyFile = new File(dnDir, "signPri.key");
        // Certificates are written in their encoded form; the private key bytes are written as
        // held in the record, still encrypted.
        writeFileBytes(signCertFile, encodedCert(certInfo));
        writeFileBytes(signPriKeyFile, certRecord.getSignPrivateKey());
        certRecord.setSignCertPath(signCertFile.getAbsolutePath());
        certRecord.setSignPrivateKeyPath(signPriKeyFile.getAbsolutePath());
        // The km pair is written only when both certificate and key are set; otherwise the
        // record's km paths stay as they were.
        if (certRecord.getKmCert() != null && certRecord.getKmPrivateKey() != null) {
            File kmCertFile = new File(dnDir, "kmCert.der");
            File kmPriKeyFile = new File(dnDir, "kmPri.key");
            writeFileBytes(kmCertFile, encodedCert(certRecord.getKmCert()));
            writeFileBytes(kmPriKeyFile, certRecord.getKmPrivateKey());
            certRecord.setKmCertPath(kmCertFile.getAbsolutePath());
            certRecord.setKmPrivateKeyPath(kmPriKeyFile.getAbsolutePath());
        }
        // Points the record at this manager, as listRecords does for the records it builds.
        certRecord.setManager(this);
    }

    /**
     * Any failure to encode becomes an IOException carrying the original exception's text.
     */
    private static byte[] encodedCert(X509CertInfo certInfo) throws IOException {
        try {
            return certInfo.getEncoded();
        } catch (Exception e) {
            throw new IOException("invalid certificate: " + e);
        }
    }

    /**
     * FileOutputStream creates the file or truncates an existing one; close runs in finally even
     * if the write fails.
     */
    private static void writeFileBytes(File file, byte[] data) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    @Override
    public List listRecords() throws Exception {
        List records = new Vector();

        File certPathFile = new File(certPath);
        // A missing or non-directory certPath yields an empty list and a warning rather than an
        // exception, and filterByPolicy is not called.
        if (!certPathFile.exists() || !certPathFile.isDirectory()) {
            log(WARN_LEVEL, "NPKI path is not found : " + certPath);
        } else {
            CertRecord certRecord;
            // certPath
            // |-- CA directory
            //     |-- USER
            //         |-- DN directory (signCert.der, signPri.key, kmCert.der, kmPri.key)
            File[] casDirs = certPathFile.listFiles();
            if (verbose) {
                log(DEBUG_LEVEL, "selectUserCert() .. : " + certPath);
                for (int p = 0; p < casDirs.length; p++)
                    log(DEBUG_LEVEL, " - caDirs(" + p + "): " + casDirs[p].getPath() + "<<");
                log(DEBUG_LEVEL, "");
            }

            // casDir: known CA directory
            for (int p = 0; p < casDirs.length; p++) {
                // The name is lower-cased before lookup, so providersByLowerName keys must be lower
                // case to match.
                if (casDirs[p].isDirectory() && ProviderDirectories.providersByLowerName.containsKey(casDirs[p].getName().toLowerCase())) {

                    // Inside a known CA directory, only a subdirectory named USER, in any letter
                    // case, is entered.
                    File[] userDirs = casDirs[p].listFiles();
                    if (verbose) {
                        for (int p1 = 0; p1 < userDirs.length; p1++) {
                            log(DEBUG_LEVEL, " - [" + p + "] userDirs(" + p1 + "): " + userDirs[p1].getPath() + "<<");
                        }
                        log(DEBUG_LEVEL, "");
                    }

                    for (int p1 = 0; p1 < userDirs.length; p1++) {
                        // userDir: directory named USER
                        if (!(userDirs[p1].isDirectory() && userDirs[p1].getName().equalsIgnoreCase("USER"))) continue;

                        File[] dnCerts = userDirs[p1].listFiles();
                        if (verbose) {
                            for (int p2 = 0; p2 < dnCerts.length; p2++) {
                                log(DEBUG_LEVEL, " - [" + p + "][" + p1 + "] dnDirs(" + p2 + "): " + dnCerts[p2].getPath() + "<<");
                            }
                            log(DEBUG_LEVEL, "");
                        }

                        // dnCert: user's distinguish-name certificate
                        // directory
                        for (int p2 = 0; p2 < dnCerts.length; p2++) {
                            // Plain files at the DN level are skipped; only directories can become
                            // records.
                            if (!dnCerts[p2].isDirectory()) continue;

                            File[] certFiles = dnCerts[p2].listFiles();
                            if (verbose) {
                                for (int p3 = 0; p3 < certFiles.length; p3++) {
                                    log(DEBUG_LEVEL, " - [" + p + "][" + p1 + "][" + p2 + "] files(" + p3 + "): " + certFiles[p3].getPath() + "<<");
                                }
                                log(DEBUG_LEVEL, "");
                            }

                            File signCertFile = null, signPriKeyFile = null;
                            File kmCertFile = null, kmPriKeyFile = null;

                            // Names are matched ignoring case; if two entries differ only in case,
                            // the one listed later wins.
                            for (int p3 = 0; p3 < certFiles.length; p3++) {
                                if (!certFiles[p3].isFile()) continue;

                                if (certFiles[p3].getName().equalsIgnoreCase("signCert.der")) {
                                    signCertFile = certFiles[p3];
                                } else if (certFiles[p3].getName().equalsIgnoreCase("signPri.key")) {
                                    signPriKeyFile = certFiles[p3];
                                } else if (certFiles[p3].getName().equalsIgnoreCase("kmCert.der")) {
                                    kmCertFile = certFiles[p3];
                                } else if (certFiles[p3].getName().equalsIgnoreCase("kmPri.key")) {
                                    kmPriKeyFile = certFiles[p3];
                                }
                            }

                            // verify necessary files
                            if (signCertFile == null) {
                                log(WARN_LEVEL, "'signCert.der' not found : " + dnCerts[p2].getPath() + "/");
                                continue;
                            }
                            if (signPriKeyFile == null) {
                                log(WARN_LEVEL, "'signPri.key' not found : " + dnCerts[p2].getPath() + "/");
                                continue;
                            }
                            // The km pair counts only when both files exist; one alone is ignored
                            // without a warning.
                            boolean hasKm = (kmCertFile != null) && (kmPriKeyFile != null);

                            // builds certRecord
                            byte[] signCert = readFileBytes(signCertFile);
                            byte[] signKey = readFileBytes(signPriKeyFile);
                            byte[] kmCert = hasKm ? readFileBytes(kmCertFile) : null;
                            byte[] kmKey = hasKm ? readFileBytes(kmPriKeyFile) : null;

                            certRecord = new CertRecord();
                            certRecord.setManager(this);
                            // The record's certificate info is parsed from the sign certificate
                            // bytes.
                            certRecord.setCertInfo(new X509CertInfo(signCert));
                            certRecord.setSignCertPath(signCertFile.getAbsolutePath());
                            certRecord.setSignPrivateKey(signKey);
                            certRecord.setSignPrivateKeyPath(signPriKeyFile.getAbsolutePath());
                            if (hasKm) {
                                certRecord.setKmCert(new X509CertInfo(kmCert));
                                certRecord.setKmCertPath(kmCertFile.getAbsolutePath());
                                certRecord.setKmPrivateKey(kmKey);
                                certRecord.setKmPrivateKeyPath(kmPriKeyFile.getAbsolutePath());
                            }
                            records.add(certRecord);
                        }
                    }
                }
            }

            if (records.isEmpty()) {
                log(INFO_LEVEL, "no certificate exists: " + certPath);
            } else {
                log(INFO_LEVEL, records.size() + " certificate(s) selected : " + certPath);
                // filterByPolicy runs only on a non-empty list. The counts before and after
                // filtering are both logged.
                records = filterByPolicy(records);
                log(INFO_LEVEL, records.size() + " certificate(s) filtered : " + certPath);
            }
        }

        return records;
    }

    @Override
    public Object[] loadKeyAndCert(CertRecord certRecord, int keyType, String password) {
        byte[] pbeKey = null;

        // A keyType other than SIGN_KEY or KM_KEY leaves pbeKey null and gets the same
        // IllegalArgumentException as a missing key.
        if (keyType == CertManager.SIGN_KEY) pbeKey = certRecord.getSignPrivateKey();
        else if (keyType == CertManager.KM_KEY) pbeKey = certRecord.getKmPrivateKey();
        if (pbeKey == null) throw new IllegalArgumentException("invalid pbe private-key");

        // decrypt with password
        Object ret[] = new Object[2];

        KeyDecryptor kd = KeyDecryptor.getInstance();
        byte con[];
        try {
            con = kd.decrypt(password, pbeKey);
        } catch (Exception e) {
            // Any decryption failure is reported as a wrong password.
            throw new InvalidPasswordException("invalid password");
        }

        // The algorithm bytes are read from the same decryptor after decrypt and returned at index
        // 1, next to the key at index 0.
        byte algoA[] = kd.getAlgorithm();

        // Exceptions from building the key out of the decrypted bytes are not mapped to
        // InvalidPasswordException.
        ret[0] = new BtRsaPrivateKey(con);

        ret[1] = algoA;
        return ret;
    }

    public String getCertPath() {
        return certPath;
    }

    /**
     * No check is made here; the path is only used when listRecords next runs.
     */
    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }
}
