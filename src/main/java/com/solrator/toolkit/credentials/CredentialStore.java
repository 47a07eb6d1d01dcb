package com.solrator.toolkit.credentials;

/**
 * Base of the credential writers: a place credentials are stored in. The operations are declared
 * by CredentialWriter2.
 */
abstract class CredentialStore
{
}
