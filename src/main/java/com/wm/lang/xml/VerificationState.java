package com.wm.lang.xml;

/**
 * What Document.verifyNode carries from one node to the next.
 */
class VerificationState
{
    Node previousNode;
}
